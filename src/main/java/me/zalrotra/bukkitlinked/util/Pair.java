package me.zalrotra.bukkitlinked.util;

/**
 * Two values, equal when both parts are equal, so pairs can be looked up in a HashSet.
 */
public record Pair<A, B>(A first, B second) {
}
