// Stand-in for the device's GL: a GL10 whose glGetString answers the given extension list and
// renderer name; every other call does nothing.
package com.tencent.blade;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class DeviceGL
{
	public static GL10 Create(final String szExtensions, final String szRenderer)
	{
		return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("glGetString"))
				{
					return ((Integer)args[0] == GL10.GL_EXTENSIONS) ? szExtensions : szRenderer;
				}
				return null;
			}
		});
	}
}
