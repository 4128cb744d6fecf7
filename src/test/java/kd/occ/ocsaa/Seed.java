/*
 * Builds test data through the platform's new and save service calls and opens forms with mobile
 * show parameters. reset must come first in each test: it empties the Store, clears two ocsaa
 * system properties and signs in a freshly saved user. save and open both take alternating
 * name/value arguments, so an odd count makes the last read run past the array.
 */
package kd.occ.ocsaa;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

/** Test data through the platform's own calls, and forms opened as the host opens them. */
public final class Seed {
    private Seed() {
    }

    /** Empties the store and signs in a new user of the given type ("4" is a channel user). */
    public static DynamicObject reset(String userType) {
        Store.clear();
        // Cleared so a property set in one test never changes the behaviour of the next.
        System.clearProperty("ocsaa.channelreqmobiletype");
        System.clearProperty("ocsaa.orderquantitystrongcontrol");
        DynamicObject user = save("bos_user", "name", "tester");
        RequestContext.get().setCurrUserId(user.getLong("id"));
        RequestContext.get().setUserType(userType);
        return user;
    }

    /** Creates an object of the entity from name/value pairs and saves it. */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        // The same object is returned after the save, so callers can read the id it was given.
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** Opens a form with custom parameters (name/value pairs), from the parent view when one is given. */
    public static FormView open(FormView parent, String formId, Object... params) {
        FormShowParameter p = new MobileFormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        // Without a parent the form opens as a top-level view; otherwise the parent shows it and
        // its newest child view is returned.
        if (parent == null) {
            return FormView.open(p);
        }
        parent.showForm(p);
        return parent.getChild();
    }
}
