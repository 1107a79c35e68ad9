package ru.edu.velmetia.mtimobile.model.pojo.quiz;

/**
 * A quiz attempt result of the first quiz version. Only QuizValidator names it, and it reads none
 * of its members.
 */
public class TestResult {

}
