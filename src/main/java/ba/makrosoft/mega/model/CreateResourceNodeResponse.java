/*
 * Holds a single list of ResourceDescriptor values in the field f, with plain accessors.
 */
package ba.makrosoft.mega.model;

import java.util.List;

public class CreateResourceNodeResponse {

    private List<ResourceDescriptor> f;

    public List<ResourceDescriptor> getF() {
        return f;
    }

    public void setF(List<ResourceDescriptor> f) {
        this.f = f;
    }
}
