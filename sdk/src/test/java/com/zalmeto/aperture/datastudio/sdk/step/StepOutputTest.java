/*
 * Drives a custom step through the calls the server makes: baseInitialise with JSON user settings,
 * the input steps and one callback per server service, then baseExecute, then reads of values,
 * input rows and input columns. The callbacks that record write a line to a shared list, so the
 * tests can check the order and arguments of progress reports, cache requests and server object
 * lookups. A second test runs a step with no inputs and an args value that is not an array.
 */
package com.zalmeto.aperture.datastudio.sdk.step;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperture.datastudio.sdk.exception.SDKException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StepOutputTest {

    /** A custom step: it puts a greeting before the columns it takes from its input. */
    static class Greeter extends StepOutput {
        @Override
        public void initialise() {
            // Position 0 puts Greeting before the columns taken from the input, and the first user
            // argument becomes its description.
            getColumnManager().addColumnAt(this, "Greeting", getArgument(0), 0);
        }

        @Override
        public String getName() {
            return "Greeter";
        }

        @Override
        public Object getValueAt(long rowNum, int colNum) throws SDKException {
            try {
                // Reads the input's NAME column for the same row; any exception, including the
                // input's failure on a null cell, is wrapped in an SDKException.
                return translateText("HELLO") + " " + getColumnManager().getValue("NAME", rowNum);
            } catch (Exception e) {
                throw new SDKException(e);
            }
        }
    }

    private final List<String> calls = new ArrayList<>();
    /**
     * A proxy whose methods all return null, used only so getCache results can be compared by
     * identity.
     */
    private final Cache cache = (Cache) Proxy.newProxyInstance(Cache.class.getClassLoader(),
        new Class<?>[] {Cache.class}, (proxy, method, args) -> null);

    /** Initialises a step as the server does, with callbacks that record their calls. */
    private void initialise(StepOutput step, String userConfig, StepOutput... inputs) throws SDKException {
        // The lambdas go in the order baseInitialise takes them; the object lookup answers
        // "type:name" followed by "other".
        step.baseInitialise(new JSONObject(userConfig), List.of(inputs),
            (type, name) -> {
                calls.add("objects " + type + " " + name);
                return List.of(type + ":" + name, "other");
            },
            () -> true,
            (label, progress) -> calls.add("progress " + label + " " + progress),
            key -> key.equals("HELLO") ? "Bonjour" : key,
            config -> {
                calls.add("cache " + config.getCacheName() + " " + config.getTtl() + " " + config.getTtlTimeUnit());
                return cache;
            },
            name -> name + "=value",
            (type, property) -> List.of(type + "." + property));
    }

    @Test
    void runsACustomStepAsTheServerDoes() throws Exception {
        TableStep input = new TableStep("People", new String[] {"Name", "Age"}, new Object[][] {{"Ann", 31L}, {"Bob", null}});
        Greeter step = new Greeter();
        initialise(input, "{}");
        initialise(step, "{\"args\": [\"Says hello\", 5]}", input);

        // Greeting comes first, then the input's Name and Age carried over in their order.
        assertEquals(List.of("Greeting", "Name", "Age"), step.getColumnManager().getColumnNames());
        assertEquals("Says hello", step.getColumns().get(0).getDescription());
        // The JSON number 5 reads back as the string "5", and an index past the end gives null.
        assertEquals(List.of("Says hello", "5"), List.of(step.getArgument(0), step.getArgument(1)));
        assertNull(step.getArgument(2));
        assertSame(input, step.getInput(0));

        // baseExecute returns the row count from execute, and each step reports 100.0 progress
        // under its own name, giving the two lines checked below.
        assertEquals(2, input.baseExecute());
        assertEquals(2, step.baseExecute());
        assertEquals(2, step.getRowCount());
        assertEquals(List.of("progress People 100.0", "progress Greeter 100.0"), calls);

        // Column 0 is Greeting: translateText turns HELLO into "Bonjour", then row 0's NAME,
        // "Ann", is appended.
        assertEquals("Bonjour Ann", step.getColumns().get(0).getValue(0));
        assertEquals("Bob", step.getColumns().get(1).getValue(1));
        // The input fails on a missing value, which reads as null
        assertNull(step.getColumns().get(2).getValue(1));
        // Reading through Greeter's manager by the lowercase name reaches the input's Age cell.
        assertEquals(31L, step.getColumnManager().getValue("age", 0));
        // The arguments are the input index and the row; the result holds that row's cells in
        // column order.
        assertArrayEquals(new Object[] {"Ann", 31L}, step.getInputRow(0, 0));
        assertSame(input.getColumns().get(1), step.getInputColumn(0, "AGE").get());
        assertTrue(step.getInputColumn(0, "Height").isEmpty());

        calls.clear();
        assertEquals("Bonjour", step.translateText("HELLO"));
        assertSame(cache, step.getCache("lookups"));
        // Asking by name alone passes a configuration with no time-to-live, which is why the first
        // cache line ends "null null".
        assertSame(cache, step.getCache(CacheConfiguration.withName("rates").withTtl(5, TimeUnit.MINUTES)));
        // The lookup is called with type Glossary and a null name, giving "Glossary:null", while
        // getConstantByName keeps only the first item of its lookup.
        assertEquals(List.of("Glossary:null", "other"), step.getGlossaryValues("Glossary"));
        assertEquals("CONSTANT:Rate", step.getConstantByName("Rate"));
        assertEquals("port=value", step.getServerProperty("port"));
        assertEquals(List.of("DATASTORE.dbType"), step.getServerObjectProperties("DATASTORE", "dbType"));
        // The int 50 reaches the progress callback as 50.0.
        step.sendProgress("Half way", 50);
        assertEquals(List.of("cache lookups null null", "cache rates 5 MINUTES", "objects Glossary null",
            "objects CONSTANT Rate", "progress Half way 50.0"), calls);
    }

    @Test
    void aStepWithoutInputsHasNoColumnsRowsOrInputRow() throws Exception {
        Greeter step = new Greeter();
        // An args value that is not a JSON array gives zero arguments rather than an error.
        initialise(step, "{\"args\": \"not an array\"}");

        assertEquals(0, step.getArgumentCount());
        // only the column that initialise adds
        assertEquals(List.of("Greeting"), step.getColumnManager().getColumnNames());
        // With no inputs there are no rows, and asking for an input row fails with this message.
        assertEquals(0, step.baseExecute());
        assertEquals("Input not found", assertThrows(SDKException.class, () -> step.getInputRow(0, 0)).getMessage());
    }
}
