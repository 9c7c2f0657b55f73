/*
 * Holds one permission entry for an installed-apps event and writes it as three named JSON fields
 * through the event-details writer interface. The name is fixed when the object is built, while
 * the protection level and flag are set later and may stay unset. equals and hashCode use all
 * three fields and accept nulls.
 */
package com.talvato.android.quinoa.lib.components.installedapps;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.events.IWriteEventDetails;

import java.io.IOException;

public class InstalledAppsPermissionEventDetail implements IWriteEventDetails
{
    private static final Tracer TRACER = new Tracer(InstalledAppsPermissionEventDetail.class.getSimpleName());

    private String name;
    /**
     * Both are boxed so they can be absent. Gson's JsonWriter.value writes a null Number as JSON
     * null.
     */
    private Integer protectionLevel;
    private Integer flag;

    public InstalledAppsPermissionEventDetail(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public Integer getProtectionLevel()
    {
        return protectionLevel;
    }

    public void setProtectionLevel(Integer protectionLevel)
    {
        this.protectionLevel = protectionLevel;
    }

    public Integer getFlag()
    {
        return flag;
    }

    public void setFlag(Integer flag)
    {
        this.flag = flag;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        InstalledAppsPermissionEventDetail that = (InstalledAppsPermissionEventDetail) o;

        // Each clause holds when both sides are null or both are equal, so two entries match only
        // if all three fields match.
        return !(name != null ? !name.equals(that.name) : that.name != null) &&
                !(protectionLevel != null ? !protectionLevel.equals(that.protectionLevel) : that.protectionLevel != null) &&
                !(flag != null ? !flag.equals(that.flag) : that.flag != null);
    }

    @Override
    public int hashCode()
    {
        int result = name != null ? name.hashCode() : 0;
        // Standard 31-multiplier fold with null as 0. For example, name null, protectionLevel 1
        // and flag null give 0, then 31*0+1=1, then 31*1+0=31.
        result = 31 * result + (protectionLevel != null ? protectionLevel.hashCode() : 0);
        result = 31 * result + (flag != null ? flag.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "InstalledAppsPermissionEventDetail{" +
                "name='" + name + '\'' +
                ", protectionLevel=" + protectionLevel +
                ", flag=" + flag +
                '}';
    }

    @Override
    public void writeDetails(JsonWriter jsonWriter)
    {
        try
        {
            // Only appends name/value pairs to whatever object the caller has open, so the caller
            // must begin and end that object. If an IOException occurs, it is logged and
            // swallowed, and any pairs already written stay in the output.
            jsonWriter.name("name").value(name)
                    .name("protection_level").value(protectionLevel)
                    .name("flag").value(flag);
        }
        catch (IOException e)
        {
            TRACER.traceError(e);

        }
    }
}
