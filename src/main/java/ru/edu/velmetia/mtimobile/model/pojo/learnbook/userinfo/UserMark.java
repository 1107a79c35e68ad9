package ru.edu.velmetia.mtimobile.model.pojo.learnbook.userinfo;

/**
 * Gson model of one user mark in a learnbook. The client reads none of its keys.
 */
public class UserMark {

}
