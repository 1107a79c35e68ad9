package ru.edu.velmetia.mtimobile.model.pojo.learnbookslist;

/**
 * Gson model of one discipline category of the learnbooks list. The client reads none of its keys.
 */
public class Disciplinecat {

}
