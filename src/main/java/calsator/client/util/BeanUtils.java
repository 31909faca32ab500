package calsator.client.util;

import calsator.client.domain.BeanInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("All")
public class BeanUtils {
	/**
	 * mLog
	 */
	private static final Logger mLog = LoggerFactory.getLogger(BeanUtils.class);

	/**
	 * Instance 정보를 얻는다.
	 *
	 * @param clazz Class
	 * @param <T> Generic
	 * @return
	 */
	public static <T> T instantiate(Class<T> clazz) {
		return instantiate(clazz, null);
	}

	/**
	 * Instance 정보를 얻는다.
	 *
	 * @param className Class Name
	 * @param <T> Generic
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T instantiate(String className) {
		try {
			Class<T> clazz = (Class<T>) Class.forName(className);
			return instantiate(clazz);
		} catch (ClassNotFoundException e) {
			mLog.error("ERROR: " + e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Instance 정보를 얻는다.
	 *
	 * @param clazz Class
	 * @param argumentTypes 입력인수
	 * @param arguments 입력파라미터
	 * @param <T> Generic
	 * @return
	 */
	public static <T> T instantiate(Class<T> clazz, Class<?>[] argumentTypes, Object... arguments) {
		if (clazz.isInterface()) {
			throw new RuntimeException("Specified class is interfaces: " + clazz.getName());
		}
		try {
			if (arguments.length > 0) {
				Constructor<T> constructor = argumentTypes == null ? null : clazz.getDeclaredConstructor(argumentTypes);
				// Without types, the constructor that takes as many parameters as there are arguments
				for (Constructor<?> candidate : clazz.getDeclaredConstructors()) {
					if (constructor == null && candidate.getParameterTypes().length == arguments.length) {
						constructor = (Constructor<T>) candidate;
					}
				}
				return constructor.newInstance(arguments);
			} else {
				return clazz.newInstance();
			}
		} catch (Exception e) {
			mLog.error("ERROR: " + e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Instance 정보를 얻는다.
	 *
	 * @param className Class Name
	 * @param baseClass Base Class
	 * @param argumentTypes 입력인수
	 * @param arguments 입력파라미터
	 * @param <T> Generic
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T instantiateClass(String className, Class<T> baseClass, Class<?>[] argumentTypes, Object... arguments) {
		Class<T> clazz;
		try {
			clazz = (Class<T>) Class.forName(className);
		} catch (ClassNotFoundException e) {
			mLog.error("ERROR: " + e.getMessage());
			return null;
		}
		return instantiateClass(clazz, baseClass, argumentTypes, arguments);
	}

	/**
	 * Instance 정보를 얻는다.
	 *
	 * @param clazz Class
	 * @param baseClass Base Class
	 * @param argumentTypes 입력인수
	 * @param arguments 입력파라미터
	 * @param <T> Generic
	 * @return
	 */
	public static <T> T instantiateClass(Class<?> clazz, Class<T> baseClass, Class<?>[] argumentTypes, Object... arguments) {
		return instantiate((Class<T>) clazz, argumentTypes, arguments);
	}

	/**
	 * Instance 정보를 얻는다.
	 *
	 * @param beanInfo BeanInfo
	 * @param baseClass Base Class
	 * @param arguments 입력파라미터
	 * @param <T> Generic
	 * @return
	 */
	public static <T> T instantiateBean(BeanInfo beanInfo, Class<T> baseClass, Object... arguments) {
		return instantiateBean(beanInfo, baseClass, null, arguments);
	}

	/**
	 * Instance 정보를 얻는다.
	 *
	 * @param beanInfo BeanInfo
	 * @param baseClass Base Class
	 * @param argumentTypes 입력인수
	 * @param arguments 입력파라미터
	 * @param <T> Generic
	 * @return
	 */
	public static <T> T instantiateBean(BeanInfo beanInfo, Class<T> baseClass, Class<?>[] argumentTypes, Object... arguments) {
		T bean = instantiateClass(beanInfo.getClassName(), baseClass, argumentTypes, arguments);
		if (bean == null) {
			mLog.error("ERROR: bean == null");
			return null;
		}
		Map<String, Object> properties = beanInfo.getProperties();
		if (properties != null && properties.size() > 0) {
			StringBuilder sb = new StringBuilder();
			if (mLog.isDebugEnabled()) {
				sb.append("===================================================================\n");
				sb.append("PROPERTIES");
				sb.append(" [");
				sb.append(beanInfo.getClassName());
				sb.append("]\n");
				sb.append("===================================================================\n");
			}
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				if (mLog.isDebugEnabled()) {
					sb.append(entry.getKey());
					sb.append(" = ");
					sb.append(entry.getValue().toString());
					sb.append("\n");
				}
				String methodName = entry.getKey();
				Object argument = entry.getValue();
				Class<?> clazz = bean.getClass();
				try {
					String setterName = "set" + methodName.substring(0, 1).toUpperCase() + methodName.substring(1);
					// The setter may take a primitive or a supertype of the value's class
					Method method = null;
					for (Method candidate : clazz.getMethods()) {
						Class<?>[] types = candidate.getParameterTypes();
						if (method == null && candidate.getName().equals(setterName) && types.length == 1
								&& (types[0].isPrimitive() || types[0].isInstance(argument))) {
							method = candidate;
						}
					}
					if (method == null) {
						throw new NoSuchMethodException(clazz.getName() + "." + setterName);
					}
					method.invoke(bean, argument);
				} catch (Exception e) {
					mLog.error("ERROR: " + e.getMessage(), e);
					throw new RuntimeException(e);
				}
			}
			if (mLog.isDebugEnabled()) {
				mLog.debug(sb.toString());
			}
		}
		return bean;
	}

	/**
	 * 메소드를 호출한다.
	 *
	 * @param className Class Name
	 * @param methodName Method Name
	 * @param argumentTypes 입력인수
	 */
	public static void invokeMethod(String className, String methodName, List<String> argumentTypes) {
		Object[] arguments = new Object[argumentTypes.size()];
		invokeMethod(className, methodName, argumentTypes, arguments);
	}

	/**
	 * 메소드를 호출한다.
	 *
	 * @param className Class Name
	 * @param methodName Method Name
	 * @param argumentTypes 입력인수
	 * @param arguments 입력파라미터
	 */
	public static void invokeMethod(String className, String methodName, List<String> argumentTypes, Object[] arguments) {
		try {
			Class<?> clazz = Class.forName(className);
			Class[] types = new Class[argumentTypes.size()];
			int inx = 0;
			for (Iterator<String> it = argumentTypes.iterator(); it.hasNext();) {
				String argumentType = it.next();
				types[inx++] = Class.forName(argumentType);
			}
			Method method = clazz.getDeclaredMethod(methodName, types);
			method.invoke(null, arguments);
			if (mLog.isDebugEnabled()) {
				mLog.debug(String.format("CALLED: %s.%s", name(className), methodName));
			}
		} catch (Exception ex) {
			if (mLog.isDebugEnabled()) {
				mLog.debug(String.format("NOT FOUND: %s.%s", className, methodName));
			}
		}
	}

	/**
	 * 패키지명을 제외한 클래스 이름을 얻는다.
	 *
	 * @param className 클래스명
	 * @return
	 */
	private static String name(String className) {
		int index = className.lastIndexOf(".");
		if (index == -1) {
			return "";
		} else {
			return className.substring(index + 1, className.length());
		}
	}
}
