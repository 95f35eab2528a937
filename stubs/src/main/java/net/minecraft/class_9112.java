// Stand-in for Minecraft's class_9112 (CookieStorage): carried along a join; holds nothing here.
package net.minecraft;

public class class_9112 {
}
