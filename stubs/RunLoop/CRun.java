/* Stand-in for the game engine's run loop header (the engine is not part of this project). */
package RunLoop;

public class CRun {
}
