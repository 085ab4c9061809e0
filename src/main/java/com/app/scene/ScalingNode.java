package com.app.scene;

/**
 * A container (SALContainer) whose children take its offset, scale and alpha: SceneNode's world
 * getters and hitTest check for this class.
 */
public class ScalingNode extends Layout
{
}
