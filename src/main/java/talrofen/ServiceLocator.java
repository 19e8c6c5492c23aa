/*
 * Holds one shared set of service objects for the web application, with the configuration read
 * from WEB-INF/web.xml of the servlet context.
 */
package talrofen;

import java.io.IOException;

import javax.servlet.ServletContext;

/** Gives access to the application's shared service objects */
public class ServiceLocator
{
	/**
	 * Field initializers run before the constructor body, so applicationConfig is still null when
	 * these objects receive this.
	 */
	public ResultCache resultCache = new ResultCache(this);
	public PccProxyServer pccProxyServer = new PccProxyServer(this);
	public ApplicationConfig applicationConfig;
	public static ServiceLocator singleton;

    
    public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }

    
    private static ServiceLocator serviceLocator;

    /**
     * Creates the instance on the first call only; later calls return it and ignore their
     * servletContext argument.
     */
    public static synchronized ServiceLocator getInstance(ServletContext servletContext) {
        if(serviceLocator == null)
            serviceLocator = new ServiceLocator(servletContext);
        return serviceLocator;
    }

    public ServiceLocator(ServletContext servletContext) {
        try {
            applicationConfig = new ApplicationConfig(servletContext.getResource("/WEB-INF/web.xml"));
        }
        catch(IOException ioex) {
            throw new RuntimeException(ioex);
        }
    }

}
