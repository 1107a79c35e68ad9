/*
 * validate returns true for any TestResult, null included, without reading it.
 */
package ru.edu.velmetia.mtimobile.model.pojo.quiz;

public class QuizValidator {
    public static boolean validate(TestResult result) {
        return true;
    }
}
