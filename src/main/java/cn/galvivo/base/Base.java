package cn.galvivo.base;

/**
 * Common base of the app's workers that are not screens: presenters, loaders, players,
 * recorders and downloaders.
 */
public class Base {
}
