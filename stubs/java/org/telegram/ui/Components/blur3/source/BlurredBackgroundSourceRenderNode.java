// Stand-in for the framework's glass-effect background source: no blur is rendered, so it holds nothing and a
// screen that offers none adds nothing to what is drawn.
package org.telegram.ui.Components.blur3.source;

public class BlurredBackgroundSourceRenderNode {
}
