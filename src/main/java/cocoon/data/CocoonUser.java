/*
 * Plain mutable holder for one row of the users table. It carries the id, the email and two flags
 * that DBHelper stores as 0 or 1 integers and DataStore reads and updates.
 */
package cocoon.data;

public class CocoonUser {
    /**
     * Boxed, so it can be null, but updateUser unboxes it and throws a NullPointerException when
     * it is null.
     */
    private Integer id;
    private String email;
    private boolean isLocation;
    private boolean isBrowsingData;

    public CocoonUser(Integer id, String email, boolean isLocation, boolean isBrowsingData) {
        this.id = id;
        this.email = email;
        this.isLocation = isLocation;
        this.isBrowsingData = isBrowsingData;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isLocation() {
        return isLocation;
    }

    public void setLocation(boolean location) {
        isLocation = location;
    }

    public boolean isBrowsingData() {
        return isBrowsingData;
    }

    public void setBrowsingData(boolean browsingData) {
        isBrowsingData = browsingData;
    }
}
