/*
 * Declares one callback that passes an int position to its implementer.
 */
package net.melnetor.elan;

public interface RecycleClickCallback
{
   void recycleClickView(int position);
}
