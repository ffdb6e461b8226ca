/*
 * Serializable model of one question option: its id, text, order, a correctness flag, a checked
 * flag and a list of attached ImageUrl entries. ImageUrl is an inner class, so each attachment
 * holds a reference to an OptionEntity, and serializing an attachment serializes that option too.
 */
package com.ralrano.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One option of a question, in the server's order, with its attachments.
 */
public class OptionEntity implements Serializable {

	private String optionID;
	private String _OptionValue;
	private int _OptionOrder;
	private boolean _correctOrder;
	/**
	 * Stays false until setChecked is called.
	 */
	private boolean checked;
	/**
	 * Starts as an empty list, so getImageUrls returns null only if setImageUrls was given null.
	 */
	private List<ImageUrl> imageUrls = new ArrayList<ImageUrl>();

	/** An attachment of the option (picture, audio, video or document). */
	public class ImageUrl implements Serializable {
		private int imageCategory;
		private int type;
		private String imageID;
		private String imageUrl;
		private String imageTilte;

		public int getImageCategory() {
			return imageCategory;
		}

		public void setImageCategory(int imageCategory) {
			this.imageCategory = imageCategory;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getImageID() {
			return imageID;
		}

		public void setImageID(String imageID) {
			this.imageID = imageID;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setImageTilte(String imageTilte) {
			this.imageTilte = imageTilte;
		}
	}

	public String getOptionID() {
		return optionID;
	}

	public void setOptionID(String optionID) {
		this.optionID = optionID;
	}

	public String get_OptionValue() {
		return _OptionValue;
	}

	public void set_OptionValue(String value) {
		_OptionValue = value;
	}

	public int get_OptionOrder() {
		return _OptionOrder;
	}

	public void set_OptionOrder(int order) {
		_OptionOrder = order;
	}

	public void set_correctOrder(boolean correct) {
		_correctOrder = correct;
	}

	public List<ImageUrl> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(List<ImageUrl> imageUrls) {
		// Stores the given list itself, so later changes to that list show through getImageUrls.
		this.imageUrls = imageUrls;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
