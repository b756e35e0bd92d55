package com.quasatec.cooee.Model;

/**
 * Told when a group's members changed.
 */
public interface GroupRventListener {

    void onMemberLeftAddedListener();
}
