package com.zalmeto.aperture.datastudio.sdk.step;

/**
 * <p>
 *     Configuration options for buttons enabled on the step's Config Panel.
 * </p>
 */
public enum ButtonConfiguration {
    /**
     * Enables a 'Show data' button and make sure {@link StepConfiguration#isComplete()} is returning true on the Config Panel
     * if the connection has inputs and parameters are valid. For a data step, this button can be used to show
     * the data schema without having to run the step on the server first. For the parameter step, this button can be
     * used to show parameters without having to run the step on the server first.
     */
    SHOW_DATA
}
