/*
 * Stand-in for the game engine's object that holds an extension (the engine is a host program and
 * is not part of this project). It creates the extension from its object data, raises its
 * conditions and keeps which ones fired, and hands it the parameters of an expression.
 */
package Objects;

import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CRunExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CExtension {

    public final CRun rh = new CRun();
    public final CRunExtension ext;
    /** The conditions that were true when raised or polled, in order. */
    public final List<Integer> fired = new ArrayList<>();
    private final List<Integer> pushed = new ArrayList<>();
    private final ArrayDeque<CValue> expParams = new ArrayDeque<>();

    /** Creates the extension in the running MMFRuntime from its object data. */
    public CExtension(CRunExtension ext, byte[] data) {
        this.ext = ext;
        ext.init(this);
        ext.createRunObject(new CBinaryFile(data), new CCreateObjectInfo(), 0);
        MMFRuntime.inst.extensions.add(ext);
    }

    /** Evaluates condition num now, as an event on it does. */
    public boolean poll(int num) {
        boolean ok = ext.condition(num, new CCndExtension());
        if (ok) {
            fired.add(num);
        }
        return ok;
    }

    public void pushEvent(int code, int param) {
        pushed.add(code);
    }

    /** One pass of the engine's loop: handleRunObject, then the events pushed until now. */
    public void loop() {
        ext.handleRunObject();
        List<Integer> events = new ArrayList<>(pushed);
        pushed.clear();
        for (int code : events) {
            poll(code);
        }
    }

    /** Evaluates expression num with the given parameters. */
    public CValue expression(int num, CValue... params) {
        expParams.addAll(Arrays.asList(params));
        return ext.expression(num);
    }

    public CValue getExpParam() {
        return expParams.poll();
    }
}
