/*
 * Plain holder for one comment on a snapnote: the text, its time as a string and the writing User.
 * It links back to its snapnote by id, not by reference, and the setters store values unchecked.
 */
package de.fenvorix.shotnote.review;

public class Comment {
	private Integer id;
	private String content;
	private String dateTime;
	private User user;
	private Integer snapnoteId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Integer getSnapnoteId() {
		return snapnoteId;
	}

	public void setSnapnoteId(Integer snapnoteId) {
		this.snapnoteId = snapnoteId;
	}
}
