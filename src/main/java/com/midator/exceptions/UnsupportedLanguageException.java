/*
 * Unchecked exception whose message names the rejected language and lists en and cn as the
 * accepted ones.
 */
package com.midator.exceptions;

public class UnsupportedLanguageException extends RuntimeException {
    public UnsupportedLanguageException(String language) {
        super("Unsupported language: " + language + ". Supported languages are en and cn.");
    }
}
