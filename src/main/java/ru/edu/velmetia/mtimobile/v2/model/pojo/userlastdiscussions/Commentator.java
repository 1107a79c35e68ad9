package ru.edu.velmetia.mtimobile.v2.model.pojo.userlastdiscussions;

/**
 * Gson model of one commentator of a discussion, the same as the forum list's.
 */
public class Commentator extends ru.edu.velmetia.mtimobile.model.pojo.forumdiscussions.Commentator {
}
