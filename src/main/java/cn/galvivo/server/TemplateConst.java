/*
 * Holds shared static constants: a set of four table names filled in a static initializer, a
 * numeric code and a seed, and enums for writing types, text alignment and blend modes.
 */
package cn.galvivo.server;

import java.util.HashSet;
import java.util.Set;

public class TemplateConst {
	public static int code=1704;
	/**
	 * A HashSet gives no fixed iteration order for these names.
	 */
	public static Set<String> tableNames = new HashSet<String>();
	static {
		tableNames.add("user");
		tableNames.add("post");
		tableNames.add("slide");
		tableNames.add("post_slide");
	}

	public static enum WrittingType {
		head_title, head_author,
		head_author_eng
	}

	public static enum WrittingAlign {
		left, center, right
	}

	public static final Integer seed = -2455;
	
	public static enum BlendType {
		alpha, add, screen, multiply, overlay
	}
}
