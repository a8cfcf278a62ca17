// Part of the stand-in for the game engine's native library libPhoenixUnity (stubs/native): every
// native method of the plug-in hands its call to record() as one text line,
// "Class.method(arg, ...)", which tests and the example read back.
package com.elritia.engine;

import java.util.ArrayList;
import java.util.List;

public final class NativeCalls
{
    private static final List<String> sLines = new ArrayList<String>();

    private NativeCalls()
    {
    }

    public static synchronized void record(String line)
    {
        sLines.add(line);
    }

    public static synchronized List<String> lines()
    {
        return new ArrayList<String>(sLines);
    }

    public static synchronized List<String> matching(String prefix)
    {
        List<String> found = new ArrayList<String>();
        for (String line : sLines)
        {
            if (line.startsWith(prefix))
            {
                found.add(line);
            }
        }
        return found;
    }

    public static synchronized void clear()
    {
        sLines.clear();
    }
}
