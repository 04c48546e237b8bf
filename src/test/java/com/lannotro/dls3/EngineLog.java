/*
 * Each instance creates a temporary file and points the dls.engine.log system property at it, so
 * engine calls made afterwards are written there; tests build one before the activity. lines reads
 * the whole file back, and calls keeps only the lines naming one method.
 */
package com.lannotro.dls3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Points the engine stand-in's log at a fresh file and reads back what the engine was told.
 */
public final class EngineLog
{
    private final File file;

    public EngineLog()
    {
        try
        {
            file = File.createTempFile("dls.engine", ".log");
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        System.setProperty("dls.engine.log", file.getAbsolutePath());
    }

    public List<String> lines()
    {
        try
        {
            return Files.readAllLines(file.toPath());
        }
        catch (IOException e)
        {
            // A missing or unreadable file reads as no calls.
            return new ArrayList<>();
        }
    }

    /** The engine calls of one method, e.g. "AddTouch(". */
    public List<String> calls(String name)
    {
        List<String> out = new ArrayList<>();
        for (String line : lines())
            if (line.startsWith(name + "("))
                out.add(line);
        return out;
    }
}
