package com.bumptech.glide.annotation.compiler;

/**
 * An {@code Indexer} for a single {@link com.bumptech.glide.annotation.GlideExtension}.
 */
@Index(
    extensions = {
        "com.bratatro.citygroup.utilitie.glide.MyGlideAppExtension"
    })
public class GlideIndexer_GlideExtension_com_bratatro_citygroup_utilitie_glide_MyGlideAppExtension {
}
