/*
 * Configuration bean linking a trigger to a recognition by numeric id, with refInfo carrying a
 * text reference. Its boot resolves refInfo through the TemplateResolver, while updateReferences
 * replaces refInfo with what NameLookup returns for recognitionId, passing the current refInfo
 * along.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.TemplateResolver;

public class Trigger
{
    private int recognitionId;
    private String refInfo;

    public String getRefInfo()
    {
        return refInfo;
    }

    public void setRefInfo(final String refInfo)
    {
        this.refInfo = refInfo;
    }

    public int getRecognitionId()
    {
        return recognitionId;
    }

    public void setRecognitionId(final int recognitionId)
    {
        this.recognitionId = recognitionId;
    }

    @Override
    public String toString()
    {
        return "Trigger{" +
                "refInfo='" + refInfo + '\'' +
                ", recognitionId=" + recognitionId +
                '}';
    }

    public void boot(final TemplateResolver variableTemplate)
    {
        this.refInfo = variableTemplate.resolve(this.refInfo);
    }

    /**
     * Both boot and updateReferences overwrite refInfo, so whichever runs last decides its value,
     * and recognitionId is never changed.
     */
    public void updateReferences(final NameLookup lookup)
    {
        this.refInfo = lookup.getRecognitionName(recognitionId, this.refInfo);
    }
}
