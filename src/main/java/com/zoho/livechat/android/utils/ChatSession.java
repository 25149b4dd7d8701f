package com.zoho.livechat.android.utils;

/**
 * State of the running chat session: whether the chat is being ended and the form being filled in, if any.
 */
public final class ChatSession {

    public static boolean isEnding = false;

    private static FormContext formContext;

    /** When the session's waiting count-down started (server time, ms); 0 while none runs. */
    private static long timerStartTime;

    private ChatSession() {
    }

    public static FormContext getFormContext() {
        return formContext;
    }

    public static void setFormContext(FormContext context) {
        formContext = context;
    }

    /** Forgets the session's count-down before a new conversation opens. */
    public static void clearTimer() {
        timerStartTime = 0L;
    }

    public static boolean isFormContextActive() {
        return formContext != null;
    }

    /** The form the visitor is filling in: its current question. */
    public static final class FormContext {
        private final Question currentQuestion;

        public FormContext(Question currentQuestion) {
            this.currentQuestion = currentQuestion;
        }

        public Question getCurrentQuestion() {
            return currentQuestion;
        }
    }

    public static final class Question {
        private final Validation validation;

        public Question(Validation validation) {
            this.validation = validation;
        }

        public Validation getValidation() {
            return validation;
        }
    }

    /** What the answer fills in: the visitor field ("name", "email", "phone"). */
    public static final class Validation {
        private final String fieldName;

        public Validation(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
