/*
 * Tests the definition side of a step. A StepConfiguration subclass sets its name, description,
 * icon, type, properties and output in its constructor, and the server supplies callbacks for
 * translation, server properties, tables and datastores. Other tests cover how a StepProperty
 * checks its own definition, which values setValue keeps, the icon it reports, and how
 * StepPropertyType parses text and judges value compatibility and editability.
 */
package com.zalmeto.aperture.datastudio.sdk.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class StepConfigurationTest {

    /** A step definition as a custom step writes it. */
    static class GreeterConfiguration extends StepConfiguration {
        GreeterConfiguration() {
            setStepDefinitionName("Greeter");
            setStepDefinitionDescription("Greets each row");
            setStepDefinitionIcon("PERSON");
            setStepDefinitionType("TRANSFORMATION");
            setStepProperties(List.of(
                new StepProperty().ofType(StepPropertyType.STRING).withInitialValue("Hello"),
                new StepProperty().ofType(StepPropertyType.BOOLEAN).withInitialValue(false)));
            // The output is the Greeter step from StepOutputTest, so the output's name reads
            // "Greeter".
            setStepOutput(new StepOutputTest.Greeter());
        }
    }

    @Test
    void definesAStep() {
        GreeterConfiguration configuration = new GreeterConfiguration();
        // An empty TableSDK, used only so the result of getTables can be compared by identity.
        List<TableSDK> tables = List.of(new TableSDK() { });
        List<Long> users = new ArrayList<>();
        configuration.setUserId(42);
        configuration.setTranslateFunction(key -> "[" + key + "]");
        configuration.setServerProperty(name -> 8080);
        // Gives the tables only for datastore "Sales" and user 42, and null otherwise.
        configuration.setEntitiesProvider((datastore, user) -> datastore.equals("Sales") && user == 42 ? tables : null);

        assertEquals(List.of("Greeter", "Greets each row", "PERSON", "TRANSFORMATION"),
            List.of(configuration.getStepDefinitionName(), configuration.getStepDefinitionDescription(),
                configuration.getStepDefinitionIcon(), configuration.getStepDefinitionType()));
        assertEquals("Greeter", configuration.getStepOutput().getName());
        assertEquals(Arrays.asList("Hello", false),
            Arrays.asList(configuration.getStepProperties().get(0).getValue(), configuration.getStepProperties().get(1).getValue()));
        assertEquals(42, configuration.getUserId());
        assertEquals("[TITLE]", configuration.translateText("TITLE"));
        // The callback returns the Integer 8080, but getServerProperty yields the string "8080",
        // so the value is turned into text on the way out.
        assertEquals("8080", configuration.getServerProperty("port"));
        assertSame(tables, configuration.getTables("Sales", configuration.getUserId()));
        // With no datastore provider set, getDatastores still gives an empty list instead of null
        // or an exception.
        assertTrue(configuration.getDatastores(42L).isEmpty());
        configuration.setDatastoreProvider(user -> {
            users.add(user);
            return new ArrayList<>();
        });
        assertTrue(configuration.getDatastores(42L).isEmpty());
        // The provider gets the user id exactly as passed, once per call.
        assertEquals(List.of(42L), users);
    }

    @Test
    void validatesAPropertyDefinition() {
        // A property with no type fails validation with exactly this message.
        assertEquals("StepPropertyType is not set",
            assertThrows(IllegalStateException.class, () -> new StepProperty().validateAndReturn()).getMessage());
        StepProperty nullValues = new StepProperty().ofType(StepPropertyType.STRING).withAllowedValuesProvider(() -> null);
        // An allowed-values provider that returns null is refused when the definition is
        // validated.
        assertTrue(assertThrows(IllegalStateException.class, nullValues::validateAndReturn).getMessage().contains("not 'Null'"));
        StepProperty both = new StepProperty().ofType(StepPropertyType.STRING)
            .withAllowedValuesProvider(() -> List.of("a")).withTextClickHandler(sp -> () -> { });
        // A property may have an allowed-values provider or a text click handler, but not both.
        assertTrue(assertThrows(IllegalStateException.class, both::validateAndReturn).getMessage().contains("both"));
        StepProperty valid = new StepProperty().ofType(StepPropertyType.STRING).withAllowedValuesProvider(() -> List.of("a"));
        // A valid definition returns the same instance, so validateAndReturn can close a builder
        // chain.
        assertSame(valid, valid.validateAndReturn());
    }

    @Test
    void acceptsValuesThatPassTheValidatorsOrAreAllowed() {
        // A value passes if the validator accepts it or the provider lists it; either is enough.
        StepProperty property = new StepProperty().ofType(StepPropertyType.INTEGER).withInitialValue(1)
            .withValidator(value -> value instanceof Integer && (Integer) value > 0)
            .withAllowedValuesProvider(() -> List.of("auto"));

        assertTrue(property.canAccept(5));
        assertTrue(property.canAccept("auto"));
        // -5 is an Integer but fails the validator and is not listed, so it is refused.
        assertFalse(property.canAccept(-5));
        // A refused value is dropped without an exception: the property keeps its initial value 1.
        property.setValue(-5);
        assertEquals(1, property.getValue());
        property.setValue("auto");
        assertEquals("auto", property.getValue());
        assertEquals("QUESTION", property.getIconTypeSupplier().apply(property).get());
        StepProperty choice = new StepProperty().ofType(StepPropertyType.STRING).withAllowedValuesProvider(() -> List.of("a"));
        // With no validator, only listed values are kept; "b" is refused and, with no initial
        // value, the value stays null.
        choice.setValue("b");
        assertNull(choice.getValue());

        StepProperty flag = new StepProperty().ofType(StepPropertyType.BOOLEAN);
        // A BOOLEAN property's icon follows its value, and with nothing set it reads as
        // unselected.
        assertEquals("UNSELECTED_CHECKBOX", flag.getIconTypeSupplier().apply(flag).get());
        flag.setValue(true);
        assertEquals("SELECTED_CHECKBOX", flag.getIconTypeSupplier().apply(flag).get());
    }

    @Test
    void parsesAndChecksPropertyValues() {
        assertEquals(true, StepPropertyType.BOOLEAN.parse("TRUE"));
        // Parsing null gives the type's empty value: false for BOOLEAN and "" for STRING.
        assertEquals(false, StepPropertyType.BOOLEAN.parse(null));
        assertEquals("", StepPropertyType.STRING.parse(null));
        // INTEGER parses to an Integer, and text that is not a number throws
        // NumberFormatException.
        assertEquals(12, StepPropertyType.INTEGER.parse("12"));
        assertThrows(NumberFormatException.class, () -> StepPropertyType.INTEGER.parse("twelve"));
        assertEquals(new BigDecimal("1.5"), StepPropertyType.DECIMAL.parse("1.5"));
        // A label carries no value, so parsing gives null whatever the text.
        assertNull(StepPropertyType.INPUT_LABEL.parse("label"));

        // Compatibility is looser than parsing: INTEGER accepts the Double 2.5, while STRING
        // refuses an Integer.
        assertTrue(StepPropertyType.INTEGER.isValueCompatible(2.5));
        assertFalse(StepPropertyType.STRING.isValueCompatible(2));
        assertTrue(StepPropertyType.BOOLEAN.isValueCompatible(true));
        assertTrue(StepPropertyType.DECIMAL.permitEdit());
        assertFalse(StepPropertyType.BOOLEAN.permitEdit());
    }
}
