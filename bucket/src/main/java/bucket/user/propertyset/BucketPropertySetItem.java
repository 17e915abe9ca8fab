package bucket.user.propertyset;

import com.opensymphony.module.propertyset.hibernate.PropertySetItem;

/**
 * A stored property of one (entityName, entityId), with a text value beside the others.
 */
public class BucketPropertySetItem extends PropertySetItem {
    private String textVal;

    public BucketPropertySetItem() {
    }

    public BucketPropertySetItem(String entityName, long entityId, String key) {
        super(entityName, entityId, key);
    }

    public String getTextVal() {
        return textVal;
    }

    public void setTextVal(String textVal) {
        this.textVal = textVal;
    }
}
