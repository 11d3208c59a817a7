/*
 * Mod entry point for spore_ai: construction registers the common config spec, then the dialogue
 * and compaction payloads on one shared registrar; LOGGER is the logger other classes write to.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

@Mod("spore_ai")
public final class Sporeai {
    public static final Logger LOGGER = LoggerFactory.getLogger("spore_ai");

    public Sporeai() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, HiveConfig.SPEC);
        PayloadRegistrar registrar = new PayloadRegistrar();
        MindDialoguePayloads.register(registrar);
        MindCompactionPayloads.register(registrar);
    }
}
