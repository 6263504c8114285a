/*
 * Holds a user's id, username and picture URI text. It is built empty and filled by setters, as
 * getUserEntity does, or all at once through the three-argument constructor. It is Serializable,
 * so instances can go through Java object serialization.
 */
package de.fenvorix.shotnote.review;

import java.io.Serializable;

public class User implements Serializable {
	private String username;
	private String pictureUri;
	/**
	 * An Integer, so it stays null on an empty User that is never filled.
	 */
	private Integer id;

	public User() {
		super();
	}

	public User(Integer id, String username, String pictureUri) {
		super();
		this.id = id;
		this.username = username;
		this.pictureUri = pictureUri;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPictureUri() {
		return pictureUri;
	}

	public void setPictureUri(String pictureUri) {
		this.pictureUri = pictureUri;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

}
