/*
 * Pairs one parsing error's line-and-column location with its message.
 */
package com.telrerel.treedescriptor;

public class ParsingError {
    final Location location;
    final String message;

    public ParsingError(Location location, String message) {
        this.location = location;
        this.message = message;
    }
}
