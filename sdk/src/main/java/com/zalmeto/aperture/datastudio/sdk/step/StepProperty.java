package com.zalmeto.aperture.datastudio.sdk.step;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * {@link StepProperty} is a class that represents a configurable aspect of a step.
 * To generate the output for this step, the step handler will make use of these values
 */
public class StepProperty {

    /**
     * This must be set before validateAndReturn(), which throws if it is null.
     */
    public StepPropertyType type;
    private Function<StepProperty, Supplier<Object>> iconTypeSupplier;
    private Runnable iconClickHandler;

    /** 
     * dictates the "Allowed Values" list defined for a given {@link StepProperty} in a {@link StepConfiguration}. <br>
     * this list encapsulates the "legal" values that this parameter must take, should there be any. <br>
     * <b><u>cannot be defined along with the {@link StepProperty}'s <code>textClickHandler</code>.</u></b>
     */
    public Supplier<List<Object>> allowedValuesProvider = null;

    /** 
     * supplies the text shown for this property; in most cases this is derived from its value, but not always.
     */
    public Function<StepProperty, Supplier<String>> argTextSupplier = sp -> () ->"arg supplier not specified";
    
    /** 
     * a custom handler for clicks on the property text.
     * <br>
     * cannot be combined with an {@link #allowedValuesProvider}. <br>   
     */
    public Optional<Function<StepProperty, Runnable>> textClickHandler = Optional.empty();

    /**
     * a hint for argument input
     */
    public Supplier<String> placeHolderSupplier = () -> "";  

    
    /**
     *  provides an input node for this parameter
     */
    public Supplier<String> inNodeName = () -> null;

    /**
     * provides an output node for this parameter
     */
    public Supplier<String> outNodeName = () -> null;

    /**
     * provides whether the parameter is disabled 
     */
    public BooleanSupplier isDisabled = () -> false;

    /**
     * allows you to overwrite the isConnected determination of this parameter
     */
    public BooleanSupplier isConnected = () -> false;

    /** 
     * allows you to overwrite a given sp's state indicator 
     */
    public Function<StepProperty, BooleanSupplier> statusIndicator = sp -> () -> true;

    /** 
     * allows you to overwrite the isVariable determination of this parameter 
     */
    public BooleanSupplier isVariable = () -> false;

    /** 
     * allows you to overwrite the isDeletable determination of this parameter 
     */
    public BooleanSupplier isDeletable = () -> false;

    /** 
     * allows you to set the handler that will be called when the text of a param editor changes 
     */
    public Consumer<String> textChangedHandler = (obj) -> {
    };

    /** 
     * the value used when no value has been set
     */
    public Object initialValue;

    /** 
     * validation rules of arguments (if any) ex: number range, precision, no duplicate names etc... 
     */
    public List<StepPropertyValidator> validators = new ArrayList<>();

    /** 
     * The value of this property as set by the user, or null if not explicitly set.
     * The initial value of this property is set by the {@link #initialValue} field. the value of this field is the value that this property currently has
     */
    public Object value;

    /**
     * creates a {@link StepProperty}.
     */
  public StepProperty() {
  }

  public void setValue(Object newValue)  {
    // A rejected value is dropped silently, with no exception and no change.
    if(canAccept(newValue)) {
        value = newValue;
    }
}

    /**
     * allows you to retrieve the value of this {@link StepProperty}.
     *<ul>
     * <li> if the @link value is not null, it is returned. -> it was set by the user.
     * <li> otherwise, the @link initialValue is returned.
     *</ul>
     */
    public Object getValue() {
        // Setting null is accepted when the validators pass, and it makes getValue() fall back to
        // initialValue again.
        return (value == null) ? initialValue : value;
    }

    private static final String TYPE_NOT_SET_MESSAGE = "StepPropertyType is not set";
    private static final String AV_VS_CLICK_HANDLER_MESSAGE = "You cannot provide both [Allowed Values] and a [Text Click Handler].\n"
            + "Allowed Values are handled in a specific way. Your own click handler will be ignored.";
    private static final String NULL_NOT_ALLOWED = "a list of allowed values must be a list of objects, not 'Null'";

    /**
     * validate the step property and return it
     * 
     * @return a valid StepProperty
     * @throws IllegalStateException 
     */
    public StepProperty validateAndReturn() {
         
        if (type == null) {
            throw new IllegalStateException(TYPE_NOT_SET_MESSAGE);
        }

        // The provider is called here and again on every canAccept, so it must return a non-null
        // list each time.
        if ((allowedValuesProvider != null) && (allowedValuesProvider.get() == null)) {
            throw new IllegalStateException(NULL_NOT_ALLOWED);
        }

        // The two are mutually exclusive and fail validation together.
        if ((allowedValuesProvider != null) && (textClickHandler.isPresent())) {
            throw new IllegalStateException(AV_VS_CLICK_HANDLER_MESSAGE);
        }

        return this;
    }

    public StepProperty ofType(StepPropertyType type) {
        this.type = type;
        return this;
    }
    
    public StepProperty withInitialValue(Object initialValue) {
        this.initialValue = initialValue;
        return this;
    }

    public StepProperty withAllowedValuesProvider(Supplier<List<Object>> provider) {
        this.allowedValuesProvider = provider;
        return this;
    }

    public StepProperty withValidator(StepPropertyValidator validator) {
        // A null validator is rejected here rather than failing later inside canAccept.
        Objects.requireNonNull(validator);
        validators.add(validator);
        return this;
    }

    public StepProperty withTextClickHandler(Function<StepProperty, Runnable> newTextClickHandler) {
        // Optional.of throws NullPointerException when the handler is null.
        textClickHandler = Optional.of(newTextClickHandler);
        return this;
    }

    public StepProperty withIconClickHandler(Runnable newIconClickHandler) {
        this.iconClickHandler = newIconClickHandler;
        return this;
    }

    public Runnable getIconClickHandler() {
        return this.iconClickHandler;
    }

    public StepProperty withArgTextSupplier(Function<StepProperty, Supplier<String>> func) {
        this.argTextSupplier = func;
        return this;
    }

    public StepProperty withIconTypeSupplier(Function<StepProperty, Supplier<Object>> iconForGivenSP) {
        this.iconTypeSupplier = iconForGivenSP;
        return this;
    }

    public Function<StepProperty, Supplier<Object>> getIconTypeSupplier() {
        if (iconTypeSupplier != null) {
            return iconTypeSupplier;
        }
        // An explicit icon supplier wins. BOOLEAN properties fall back to a checkbox that reflects
        // the current value, and all other types show "QUESTION".
        if (isBoolean()) {
            return sp -> () -> {
                Object value = sp.getValue();
                // Null or non-Boolean values show as unselected.
                boolean boolValue = value instanceof Boolean && (Boolean) value;
                return boolValue ? "SELECTED_CHECKBOX" : "UNSELECTED_CHECKBOX";
            };
        }
        return sp -> () -> "QUESTION";
    }

    public StepProperty withStatusIndicator(Function<StepProperty, BooleanSupplier> func) {
        this.statusIndicator = func;
        return this;
    }

    public StepProperty withVariableSupplier(BooleanSupplier func) {
        this.isVariable = func;
        return this;
    }

    public StepProperty withDeletableSupplier(BooleanSupplier func) {
        this.isDeletable = func;
        return this;
    }

    /**
     * Takes a raw Consumer, so the element type is not checked when it is assigned.
     */
    public StepProperty withTextChangedHandler(Consumer runnable) {
        this.textChangedHandler = runnable;
        return this;
    }

    public StepProperty havingInputNode(Supplier<String> str) {
        this.inNodeName = str;
        return this;
    }

    public StepProperty havingOutputNode(Supplier<String> str) {
        this.outNodeName = str;
        return this;
    }

    public boolean canAccept(Object value) {
        // The value is accepted if every validator passes or it is in the allowed list. With
        // allowed values and no validators, only the allowed values are accepted.
        return ((isValidValue(value) && (!validators.isEmpty() || allowedValuesProvider == null)) || isAllowedValue(value));
    }

    private boolean isValidValue(Object value) {
        return validators.stream().allMatch(p -> p.test(value));
    }

    private boolean isAllowedValue(Object value) {
        // contains uses equals, so Integer 1 does not match Long 1L or BigInteger.ONE.
        return ((allowedValuesProvider != null) && (allowedValuesProvider.get().contains(value)));
    }

    public boolean isBoolean() {
        return (type == StepPropertyType.BOOLEAN);
    }
}
