// Stand-in for the maker's FX components library (ch.schiller.fx.components.icon.SchillerIconView): a node showing one icon, here as a text with the icon's name.
package ch.schiller.fx.components.icon;

import javafx.scene.text.Text;

public class SchillerIconView extends Text {

    public SchillerIconView(final ESchillerIcon icon) {
        super(icon.name());
        getStyleClass().add("schiller-icon");
    }
}
