/* Stand-in for the game engine's condition of an extension (the engine is not part of this project). */
package Conditions;

public class CCndExtension {
}
