"""Stand-in for Kanboard's JSON-RPC 2.0 API (POST {baseUrl}/jsonrpc.php, HTTP Basic auth with a user
name and API token), serving the methods that KanboardTaskTrackerClient calls. Projects are given at
start; tasks and tags live in memory.

    python3 stubs/kanboard.py --port 8101 --user admin --token secret --project Docs [--project Ops]

Methods: getAllProjects, createTask, getTask, updateTask, removeTask, setTaskTags, getTaskTags.
Errors: wrong credentials -> HTTP 401; unknown project -> code 1012; blank title -> 1007;
unknown task -> 1013; unknown method -> -32601; bad params -> -32602.
"""
import base64
import itertools
import json
import re
import time

from common import Handler, args, serve

opts = args('Kanboard JSON-RPC stand-in',
            ('--user', {'required': True}), ('--token', {'required': True}),
            ('--project', {'action': 'append', 'default': [], 'help': 'project name (repeatable)'}))

COLUMNS = ['Backlog', 'Ready', 'Work in progress', 'Done']
projects = {i: {'id': str(i), 'name': name, 'identifier': re.sub(r'[^A-Z0-9]', '', name.upper()),
                'description': None, 'is_active': '1', 'is_public': '0', 'owner_id': '1'}
            for i, name in enumerate(opts.project, 1)}
# tags: (project id, name) -> tag id; task_tags: task id -> [tag id]
tasks, tags, task_tags, task_ids = {}, {}, {}, itertools.count(1)


class RpcError(Exception):
    pass


def get_all_projects():
    return list(projects.values())


def create_task(title=None, project_id=None, description='', category_name=None, **_):
    if int(project_id) not in projects:
        raise RpcError(1012, 'Project not found')
    if not title or not str(title).strip():
        raise RpcError(1007, 'The title is required')
    tid = next(task_ids)
    now = int(time.time())
    tasks[tid] = {'id': str(tid), 'title': title, 'description': description or '', 'project_id': str(project_id),
                  'column_id': '1', 'column_title': COLUMNS[0], 'owner_id': '0', 'category_name': category_name,
                  'is_active': '1', 'date_creation': str(now), 'date_modification': str(now)}
    return tid


def task_of(task_id):
    try:
        return tasks[int(task_id)]
    except (KeyError, TypeError, ValueError):
        raise RpcError(1013, 'Task not found')


def get_task(task_id):
    return task_of(task_id)


def update_task(id, title=None, description=None, category_name=None, **_):
    task = task_of(id)
    for key, value in (('title', title), ('description', description), ('category_name', category_name)):
        if value is not None:
            task[key] = value
    task['date_modification'] = str(int(time.time()))
    return True


def remove_task(task_id):
    del tasks[int(task_of(task_id)['id'])]
    task_tags.pop(int(task_id), None)
    return True


def set_task_tags(project_id, task_id, names):
    task_of(task_id)
    ids = []
    for name in names:
        ids.append(tags.setdefault((int(project_id), name), len(tags) + 1))
    task_tags[int(task_id)] = ids
    return True


def get_task_tags(task_id):
    names = {v: k[1] for k, v in tags.items()}
    return {str(i): names[i] for i in task_tags.get(int(task_id), [])}


METHODS = {'getAllProjects': get_all_projects, 'createTask': create_task, 'getTask': get_task,
           'updateTask': update_task, 'removeTask': remove_task, 'setTaskTags': set_task_tags,
           'getTaskTags': get_task_tags}


def rpc(h):
    auth = h.headers.get('Authorization', '')
    try:
        user, _, token = base64.b64decode(auth[6:]).decode().partition(':') if auth.startswith('Basic ') else ('', '', '')
    except ValueError:
        user = token = ''
    if (user, token) != (opts.user, opts.token):
        return h.send(401, 'Access Denied', 'text/plain', {'WWW-Authenticate': 'Basic realm="Kanboard API"'})
    req = json.loads(h.body() or b'{}')
    out = {'jsonrpc': '2.0', 'id': req.get('id')}
    method = METHODS.get(req.get('method'))
    if not method:
        out['error'] = {'code': -32601, 'message': 'Method not found'}
        return h.reply(200, out)
    params = req.get('params') or []
    try:
        if isinstance(params, dict):
            out['result'] = method(**params)
        else:
            out['result'] = method(*params)
    except RpcError as e:
        out['error'] = {'code': e.args[0], 'message': e.args[1]}
    except (TypeError, ValueError) as e:
        out['error'] = {'code': -32602, 'message': 'Invalid params: %s' % e}
    h.reply(200, out)


class Kanboard(Handler):
    routes = [('POST', r'(?:/.*)?/jsonrpc\.php', rpc)]


if __name__ == '__main__':
    serve(Kanboard, opts.port)
