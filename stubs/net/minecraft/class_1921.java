// Stand-in for Minecraft's RenderLayer (intermediary name).
package net.minecraft;

public class class_1921 {}
