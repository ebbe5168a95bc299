/*
 * Maps style names to MSVStyle objects in a 17-bucket hash table with chained entries. InsertStyle
 * pushes onto the head of a bucket without checking for duplicates, so Style, which walks from the
 * head, returns the most recently inserted style for a name. Name is the reverse lookup by object
 * identity. Reset and FreeStylesheet empty every bucket.
 */
package com.fenlerel.asnView;

import com.fenlerel.debug.DebugUtils;

public class MSVStyleSheet 
{
  /*  
    MSVStyleSheet is a table associating style names with MSVStyle structures
    It is essentially a hash table with chained buckets
  */

  final static int hash_size = 17;

  static class TEntry 
  {
    String   name;
    MSVStyle style;
    TEntry pnext;
  }

  TEntry[] m_hash = new TEntry[hash_size];

  /**
   * Negates a negative hash code before taking it modulo 17, so a hash of -20 lands in bucket 3.
   */
  private int Index(String str) 
  {
    DebugUtils.Assert(str != null);
    int y = str.hashCode();
    if (y < 0)
      y = -y;
    return y % hash_size;
  }

  public void FreeStylesheet() 
  {
    Reset();
  }

  public boolean InsertStyle(String pszName, MSVStyle pStyle) 
  {

    TEntry pNewEntry = new TEntry();
    pNewEntry.style = pStyle;
    pNewEntry.name = pszName;
    int nIndex = Index(pNewEntry.name);
    pNewEntry.pnext = m_hash[nIndex];
    m_hash[nIndex] = pNewEntry;
    return true;
  }

  /**
   * Scans all buckets comparing references, not contents, and returns null for null or an unknown
   * style.
   */
  public String Name(MSVStyle pStyle) 
  { // search table
    if (pStyle == null)
      return null;
    TEntry pEntry;
    for (int i = 0; i < hash_size; i++)
      for (pEntry = m_hash[i]; pEntry != null; pEntry = pEntry.pnext)
        if (pStyle == pEntry.style)
          return pEntry.name;
    return null; // not found
  }

  void Reset() 
  {
    TEntry pEntry, pNextEntry;

    for (int i = 0; i < hash_size; i++) {
      pEntry = m_hash[i];
      while (pEntry != null) {
        pEntry.name = null; // not necessary actually
        pNextEntry = pEntry.pnext;
        pEntry.pnext = null;
        pEntry = pNextEntry;
      }
      m_hash[i] = null;
    }
  }

  public MSVStyle Style(String pszName) 
  { // search table
    int nIndex = Index(pszName);
    TEntry pEntry = m_hash[nIndex];
    while (pEntry != null) {
      if ( (pszName.equals(pEntry.name)))
        return pEntry.style;
      pEntry = pEntry.pnext;
    }
    return null; // not found
  }
}
