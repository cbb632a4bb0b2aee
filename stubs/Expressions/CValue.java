/* Stand-in for the game engine's expression value (the engine is not part of this project): an int, a double or a String. */
package Expressions;

public class CValue {

    private Object value;

    public CValue(int value) {
        this.value = value;
    }

    public CValue(double value) {
        this.value = value;
    }

    public CValue(String value) {
        this.value = value;
    }

    public void forceInt(int value) {
        this.value = value;
    }

    public int getInt() {
        return ((Number) value).intValue();
    }

    public double getDouble() {
        return ((Number) value).doubleValue();
    }

    public String getString() {
        return (String) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
