/*
 * A service point, identified only by its display name.
 */
package ca.caltedor.meescan;

class ServicePoint
{
    final String name;

    ServicePoint(String name)
    {
        this.name = name;
    }
}
