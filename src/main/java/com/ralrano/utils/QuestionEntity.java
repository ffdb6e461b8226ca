/*
 * Holds one question's content and the learner's answer while an exam or survey runs: id, type,
 * title, score and attachments describe the question, and the other fields hold free text, the
 * tapped sort order, recorded audio, video and uploaded pictures. The sort answer is kept twice,
 * as option ids in tapped order and as concatenated letters for display, and the two are reset
 * separately. The class and both nested classes are Serializable.
 */
package com.ralrano.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * One exam or survey question as GeneralTools.getJsontoQuestionEntity reads it; type codes as in
 * MPSExamAndSurveyPager.QuestionType (5 single, 6 multiple, 7 fill, 8 judge, 9 sort).
 */
public class QuestionEntity implements Serializable {

	private String _QuesitonID;
	private int _Type;
	private String _Title;
	private int _Score;
	private boolean optional;
	private String openAnswer;
	private String sortAnswer;
	private String subAnswer;
	/**
	 * Both lists start empty, so callers can add to them without a null check; the setters can
	 * still replace them with null.
	 */
	private ArrayList<QuestionImage> questionImages = new ArrayList<QuestionImage>();
	private ArrayList<OptionEntity> options = new ArrayList<OptionEntity>();
	private boolean ifHasDo;
	/**
	 * Reachable only through setSortList, getSortList and clearSortList; getSortList hands out a
	 * JSONArray copy, so callers cannot change this list through it.
	 */
	private ArrayList<String> sortList = new ArrayList<String>();
	/**
	 * Starts as "" rather than null, so the first setSortListText("A") gives "A" and not "nullA".
	 */
	private String sortListText = "";
	private String videoUrl;
	private String recordUrl;
	private int recordTime;
	/**
	 * Unlike the other lists this one stays null until setImageUrls is called.
	 */
	private List<imageUrl> imageUrls;

	/** A picture the learner uploaded as part of an open answer. */
	public class imageUrl implements Serializable {
		private String imageUrl;

		public imageUrl() {
		}

		public imageUrl(String url) {
			imageUrl = url;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String url) {
			imageUrl = url;
		}
	}

	/** An attachment of the question (picture, audio, video or document). */
	public class QuestionImage implements Serializable {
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

	public String get_QuesitonID() {
		return _QuesitonID;
	}

	public void set_QuesitonID(String id) {
		_QuesitonID = id;
	}

	public int get_Type() {
		return _Type;
	}

	public void set_Type(int type) {
		_Type = type;
	}

	public String get_Title() {
		return _Title;
	}

	public void set_Title(String title) {
		_Title = title;
	}

	public int get_Score() {
		return _Score;
	}

	public void set_Score(int score) {
		_Score = score;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public String getOpenAnswer() {
		return openAnswer;
	}

	public void setOpenAnswer(String openAnswer) {
		this.openAnswer = openAnswer;
	}

	public String getSortAnswer() {
		return sortAnswer;
	}

	public void setSortAnswer(String sortAnswer) {
		this.sortAnswer = sortAnswer;
	}

	public String getSubAnswer() {
		return subAnswer;
	}

	public void setSubAnswer(String subAnswer) {
		this.subAnswer = subAnswer;
	}

	public ArrayList<QuestionImage> getQuestionImages() {
		return questionImages;
	}

	public void setQuestionImages(ArrayList<QuestionImage> questionImages) {
		this.questionImages = questionImages;
	}

	public ArrayList<OptionEntity> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<OptionEntity> options) {
		this.options = options;
	}

	public boolean isIfHasDo() {
		return ifHasDo;
	}

	public void setIfHasDo(boolean ifHasDo) {
		this.ifHasDo = ifHasDo;
	}

	/** Appends one option id to the order the learner tapped. */
	public void setSortList(String optionId) {
		// Duplicates are kept, so tapping the same option twice records it twice until
		// clearSortList.
		sortList.add(optionId);
	}

	/** The tapped order of option ids, as the answer's JSON array. */
	public Object getSortList() {
		// Example: tapping option a3 then a1 returns ["a3","a1"], typed as Object so it can go
		// straight into a JSON answer.
		return new JSONArray(sortList);
	}

	public void clearSortList() {
		// Clears only the ids; the letters need their own setSortListText("") call.
		sortList.clear();
	}

	/** Appends the letter of the tapped option; "" starts the sequence again. */
	public void setSortListText(String text) {
		// Example: "B" then "D" gives "BD", and "" resets it; a null text throws, since length()
		// is called on it.
		sortListText = text.length() == 0 ? "" : sortListText + text;
	}

	public String getSortListText() {
		return sortListText;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getRecordUrl() {
		return recordUrl;
	}

	public void setRecordUrl(String recordUrl) {
		this.recordUrl = recordUrl;
	}

	public int getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(int recordTime) {
		this.recordTime = recordTime;
	}

	public List<imageUrl> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(List<imageUrl> imageUrls) {
		this.imageUrls = imageUrls;
	}
}
