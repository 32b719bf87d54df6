/*
 * Wallpaper service that adds nothing to its inherited base service.
 */
package com.brilevan.andamanwallpaper;

import com.brilevan.ionbasedlib.IonWallpaperService7Art;

public class AndamanWallpaper extends IonWallpaperService7Art
{
    
}
