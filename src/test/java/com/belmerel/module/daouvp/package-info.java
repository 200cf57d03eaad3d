/** Every test shares one sandbox (the engine's .so loads into one class loader), with native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.belmerel.module.daouvp;

import org.robolectric.annotation.GraphicsMode;
