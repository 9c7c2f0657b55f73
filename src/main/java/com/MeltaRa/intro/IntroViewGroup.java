/*
 * Keeps the ordered list of intro screens that passed their display filter, plus a cursor into
 * that list. The activity adds the screens once. After that, next and back move the cursor,
 * stopping at either end, and each returns the screen now under the cursor.
 */
package com.MeltaRa.intro;

import java.util.ArrayList;
import java.util.List;

public class IntroViewGroup<E extends IntroViewWrapper>
{
    private final String LOG_TAG = "IntroViewGroup";

    private IntroConfigValues config;

    private List<E> list;

    private int currentIndex = 0;

    public IntroViewGroup(IntroConfigValues introConfigValues)
    {
        this.list = new ArrayList<E>();
        
        config = introConfigValues;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex)
    {
        this.currentIndex = currentIndex;
    }

    public IntroViewWrapper next()
    {
        if(currentIndex < list.size() - 1)
        {
            currentIndex++;
        }
        return getCurrentView();
    }

    public IntroViewWrapper back()
    {
        if (currentIndex > 0)
        {
            currentIndex--;
        }
        return getCurrentView();
    }

    public IntroViewWrapper getCurrentView()
    {
        IntroViewWrapper introViewWrapper = null;
        // On an empty list, size minus one is -1, so index 0 fails this test and the method
        // returns null.
        if(currentIndex <= list.size() - 1)
        {
            introViewWrapper = list.get(currentIndex);
        }

        return introViewWrapper;
    }

    public boolean isOnLastScreen()
    {
        return currentIndex >= list.size() - 1;
    }

    public int size()
    {
        return list.size();
    }

    public boolean add(E introViewWrapper)
    {
        // Because of the short-circuit, a screen whose filter rejects the config is never stored,
        // and the method returns false.
        return introViewWrapper.shouldBeDisplayed(config) && list.add(introViewWrapper);
    }
}
