// Stand-in for the platform's form view (internal part): remembers, in order, every form it was asked to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class SimpleFormView implements IFormView {
    private final List<FormShowParameter> shown = new ArrayList<>();

    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shown;
    }
}
