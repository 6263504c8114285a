/*
 * Plain holder for one category: a numeric id, a name and a color key, with getters and setters
 * that check nothing and copy nothing.
 */
package de.fenvorix.shotnote.review;

/**
 * color is one of the keys of SnapNoteAdapter.colorBoxes.
 */
public class Category {
	private Integer id;
	private String name;
	private String color;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
