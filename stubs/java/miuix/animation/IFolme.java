// Stand-in for the miuix UI library's miuix.animation.IFolme: the effects of the views given to
// Folme.useAt.
package miuix.animation;

public interface IFolme {

    ITouchStyle touch();

    IHoverStyle hover();
}
