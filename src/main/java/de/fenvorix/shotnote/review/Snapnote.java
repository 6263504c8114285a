/*
 * Plain holder for one snapnote as the review code sees it. It keeps scalar fields, flags, the
 * owning User and the category and comment lists exactly as they are set, without copying or
 * checking. The only derived value is the image's file Uri.
 */
package de.fenvorix.shotnote.review;

import android.net.Uri;

import java.io.File;
import java.util.List;

/**
 * image is the path of the picture file; categories is the list that the adapter adds to and
 * removes from.
 */
public class Snapnote {
	private Integer id;
	private String title;
	private String date;
	private String image;
	private boolean favourite;
	private boolean archived;
	private User user;
	private List<Category> categories;
	private List<Comment> comments;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Uri getImageUri() {
		// Builds a file Uri from the stored path, so image must be set first; new File throws on a
		// null path.
		return Uri.fromFile(new File(image));
	}

	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public void toggleFavourite() {
		// Flips the flag in memory only; nothing here stores it.
		favourite = !favourite;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}
}
