/*
 * Cancels a Pixelmon battle-music method at its start on the client. @Pseudo and require = 0 let
 * the mod load even when that class or method is absent.
 */
package com.example.regionmusic.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.pixelmonmod.pixelmon.client.music.BattleMusic", remap = false)
public abstract class PixelmonBattleMusicMixin {
    // Keeps Pixelmon from starting its own battle music.
    @Inject(method = "startBattleMusic", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void regionmusic$disablePixelmonBattleMusic(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole original method body.
        ci.cancel();
    }
}
