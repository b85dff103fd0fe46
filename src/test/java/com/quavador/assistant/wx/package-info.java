/** Every test renders real pixels; one graphics mode for all tests keeps them in one sandbox. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.quavador.assistant.wx;

import org.robolectric.annotation.GraphicsMode;
