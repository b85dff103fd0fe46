package com.quavador;

/**
 * The listener an engine is created with; AIEngine.init reports to it through onInit.
 */
public interface EngineListener extends OnInitListener {
}
