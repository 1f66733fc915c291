/*
 * Drawer item whose badge view forwards clicks to its own listener, so tapping the badge can act
 * apart from tapping the row.
 */
package lv.inbox.v2.main

import android.view.View
import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import la.inbox.mailapp.R

class BadgePrimaryDrawerItem : AbstractBadgeableDrawerItem<BadgePrimaryDrawerItem>() {
    /**
     * Null until assigned; while null, badge taps do nothing.
     */
    var onBadgeClickListener: ((View?, IDrawerItem<*>) -> Unit)? = null

    override fun bindView(holder: AbstractBadgeableDrawerItem.ViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        holder.itemView.findViewById<View>(R.id.material_drawer_badge).setOnClickListener { v -> onBadgeClickListener?.invoke(v, this) }
    }
}
