/*
 * Serializable page of collected courses: the next-page link and a list of CollectResults. Only
 * results and each course's isCheck can be changed through setters; the other values are read-only
 * once the object is filled.
 */
package com.ralrano.modules;

import java.io.Serializable;
import java.util.List;

/**
 * 收藏课程列表一页（course/starbucks/class/box/）：下一页地址和课程
 */
public class SBCollectEntity implements Serializable {

    private String next;
    private List<CollectResults> results;

    public String getNext() {
        return next;
    }

    public List<CollectResults> getResults() {
        return results;
    }

    public void setResults(List<CollectResults> results) {
        this.results = results;
    }

    public static class CollectResults implements Serializable {
        private int id;
        private String title;
        private String teacher;
        private String description;
        /**
         * No constructor here assigns it, so it starts false unless the filled data or setIsCheck
         * sets it.
         */
        private boolean isCheck;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getTeacher() {
            return teacher;
        }

        public String getDescription() {
            return description;
        }

        public boolean getIsCheck() {
            return isCheck;
        }

        public void setIsCheck(boolean isCheck) {
            this.isCheck = isCheck;
        }
    }
}
