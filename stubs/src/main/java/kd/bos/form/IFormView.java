// Stand-in for the platform's form view: the one call the module makes, showing another form (see SimpleFormView).
package kd.bos.form;

public interface IFormView {
    void showForm(FormShowParameter parameter);
}
