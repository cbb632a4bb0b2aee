/* Stand-in for the game engine's object creation info (the engine is not part of this project). */
package RunLoop;

public class CCreateObjectInfo {
}
