package cn.galvivo.bean;

/**
 * A page of comments with the users involved.
 */
public class CommentCollection extends UserCollection {
}
