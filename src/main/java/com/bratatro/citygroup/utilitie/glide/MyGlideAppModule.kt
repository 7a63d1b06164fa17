/*
 * Registers the app's Glide module so annotation processing can generate the GlideApp entry point
 * used by the image loaders.
 */
package com.bratatro.citygroup.utilitie.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyGlideAppModule : AppGlideModule()
