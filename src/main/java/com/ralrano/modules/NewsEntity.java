/*
 * Plain mutable bean for one news item: id, sharing and comment flags, category, text and cover
 * fields, string timestamps, and counters for comments, views, praise and shares. Nothing is
 * computed; each getter returns whatever its setter last stored, and ints and booleans start at 0
 * and false.
 */
package com.ralrano.modules;

/**
 * 新闻条目（列表、轮播图共用）
 */
public class NewsEntity {

    private int id;
    private boolean shareAble;
    private int category;
    private String categoryName;
    /**
     * abstract is a reserved word in Java, so it can't be a field name.
     */
    private String newsAbstract;
    private String name;
    private String bigCover;
    /**
     * Times are kept as strings exactly as given; no parsing or formatting happens here.
     */
    private String createTime;
    private String lastUpdateTime;
    /**
     * A boolean flag separate from commentCount, read through isComment.
     */
    private boolean comment;
    private int commentCount;
    /**
     * Counters are plain ints with no bounds check; a negative value set through a setter is
     * stored as given.
     */
    private int browseCount;
    private int praiseCount;
    private int shareCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Boolean getters use the is prefix, so bean-style tools see the properties as shareAble and
     * comment.
     */
    public boolean isShareAble() {
        return shareAble;
    }

    public void setShareAble(boolean shareAble) {
        this.shareAble = shareAble;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getNewsAbstract() {
        return newsAbstract;
    }

    public void setNewsAbstract(String newsAbstract) {
        this.newsAbstract = newsAbstract;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBigCover() {
        return bigCover;
    }

    public void setBigCover(String bigCover) {
        this.bigCover = bigCover;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isComment() {
        return comment;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getBrowseCount() {
        return browseCount;
    }

    public void setBrowseCount(int browseCount) {
        this.browseCount = browseCount;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }
}
