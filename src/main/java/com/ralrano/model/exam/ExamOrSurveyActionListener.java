package com.ralrano.model.exam;

/**
 * What the question fragments tell the exam or survey screen that hosts them: the exam countdown
 * around captures and uploads, answer changes, and a recording in progress.
 */
public interface ExamOrSurveyActionListener {

    void startCountDown(long millisInFuture);

    void pauseCountDown();

    void resumeCountDown();

    void stopCountDown();

    void questionAnswerChanged();

    void isLongClickRecord(boolean isLongClick);
}
