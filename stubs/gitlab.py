"""Stand-in for GitLab: the REST calls (API v4) that gitlab4j makes for the documentation merge
requests and publication status, and the repositories themselves over smart HTTP through
`git http-backend`. Every bare repository under --repos is a project: <repos>/group/docs.git is
served as http://localhost:PORT/group/docs.git and is project "group/docs". Merge requests live in
memory; merging really merges the source branch into the target with git.

    python3 stubs/gitlab.py --port 8102 --repos /tmp/gitlab-repos --token secret[=root] [--token ...]

API (header PRIVATE-TOKEN; a project is its id or its URL-encoded path):
GET  /api/v4/user
GET  /api/v4/projects/:id
POST /api/v4/projects/:id/merge_requests            source_branch, target_branch, title, description
GET  /api/v4/projects/:id/merge_requests            state, source_branch, target_branch, order_by, sort, page, per_page
PUT  /api/v4/projects/:id/merge_requests/:iid       state_event=merge|close (what a GitLab user does)
GET  /api/v4/projects/:id/repository/compare        from, to (diffs since their merge base)
Git over HTTP: Basic auth whose password is one of the tokens, e.g. oauth2:<token>.
"""
import base64
import datetime
import itertools
import math
import os
import subprocess
import time
from urllib.parse import urlsplit

from common import Handler, HttpError, args, git, serve

opts = args('GitLab stand-in', ('--repos', {'required': True, 'help': 'folder of bare repositories'}),
            ('--token', {'action': 'append', 'required': True, 'help': 'TOKEN[=username] (repeatable)'}))
ROOT = os.path.abspath(opts.repos)
users, by_name = {}, {}
for spec in opts.token:
    token, _, name = spec.partition('=')
    name = name or 'root'
    users[token] = by_name.setdefault(name, {'id': len(by_name) + 1, 'username': name, 'name': name.title(),
                                             'state': 'active', 'email': name + '@example.org'})
known, projects, mrs, mr_ids = {}, {}, {}, itertools.count(1)


def iso(ts):
    return datetime.datetime.fromtimestamp(ts, datetime.timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.%f')[:-3] + 'Z'


def scan():
    for d, dirs, files in os.walk(ROOT):
        if d.endswith('.git') and 'HEAD' in files and 'objects' in dirs:
            path = os.path.relpath(d, ROOT)[:-4]
            if path not in known:
                known[path] = len(known) + 1
                projects[known[path]] = {'id': known[path], 'path': path, 'dir': d}
                mrs[known[path]] = []
            dirs[:] = []


def base(h):
    return 'http://' + h.headers.get('Host', 'localhost:%d' % opts.port)


def user(h):
    u = users.get(h.headers.get('PRIVATE-TOKEN'))
    if not u:
        raise HttpError(401, {'message': '401 Unauthorized'})
    return u


def project(h, ref):
    user(h)
    scan()
    p = projects.get(int(ref)) if ref.isdigit() else projects.get(known.get(ref))
    if not p:
        raise HttpError(404, {'message': '404 Project Not Found'})
    return p


def default_branch(p):
    r = git(p['dir'], 'symbolic-ref', '--short', 'HEAD', check=False)
    return r.stdout.decode().strip() or None


def project_json(h, p):
    return {'id': p['id'], 'name': p['path'].rpartition('/')[2], 'path_with_namespace': p['path'],
            'default_branch': default_branch(p), 'web_url': '%s/%s' % (base(h), p['path']),
            'http_url_to_repo': '%s/%s.git' % (base(h), p['path'])}


def resolve(p, ref):
    r = git(p['dir'], 'rev-parse', '--verify', '--quiet', '--end-of-options', (ref or '') + '^{commit}', check=False)
    return r.stdout.decode().strip() if r.returncode == 0 else None


def diffs(p, a, b):
    raw = git(p['dir'], 'diff', '--raw', '-z', '-M', '--no-abbrev', a, b).decode().split('\x00')
    out, i = [], 0
    while i < len(raw) - 1:
        meta, old = raw[i][1:].split(), raw[i + 1]
        new, i = (raw[i + 2], i + 3) if meta[4][0] in 'RC' else (old, i + 2)
        patch = git(p['dir'], 'diff', '--no-color', '-M', a, b, '--', *{old, new}).decode(errors='replace')
        out.append({'old_path': old, 'new_path': new, 'a_mode': meta[0], 'b_mode': meta[1],
                    'new_file': meta[4] == 'A', 'renamed_file': meta[4][0] == 'R', 'deleted_file': meta[4] == 'D',
                    'diff': patch[patch.index('\n@@') + 1:] if '\n@@' in patch else ''})
    return out


def compare(h, ref):
    p = project(h, ref)
    a, b = resolve(p, h.query.get('from', [''])[0]), resolve(p, h.query.get('to', [''])[0])
    if not a or not b:
        raise HttpError(404, {'message': '404 Ref Not Found'})
    since = git(p['dir'], 'merge-base', a, b, check=False).stdout.decode().strip() or a
    h.reply(200, {'diffs': diffs(p, since, b), 'compare_same_ref': a == b})


def merge_tree(p, target, source):
    """(exit code, tree) of merging source into target: 0 clean, 1 conflicts."""
    r = git(p['dir'], 'merge-tree', '--write-tree', '--no-messages', target, source, check=False)
    return r.returncode, r.stdout.decode().split('\n')[0]


def mr_json(h, p, mr):
    if mr['state'] == 'opened':
        mr['sha'] = resolve(p, 'refs/heads/' + mr['source_branch']) or mr['sha']
        target = resolve(p, 'refs/heads/' + mr['target_branch'])
        mr['has_conflicts'] = bool(target) and merge_tree(p, target, mr['sha'])[0] == 1
    out = {k: v for k, v in mr.items() if not k.startswith('_')}
    for k in ('created_at', 'updated_at'):
        out[k] = iso(mr['_' + k])
    out['web_url'] = '%s/%s/-/merge_requests/%d' % (base(h), p['path'], mr['iid'])
    return out


def create_mr(h, ref):
    p, q = project(h, ref), h.params()
    src, tgt, title = (str(q.get(k) or '').strip() for k in ('source_branch', 'target_branch', 'title'))
    for k, v in (('source_branch', src), ('target_branch', tgt), ('title', title)):
        if not v:
            raise HttpError(400, {'error': '%s is missing' % k})
    errors = [m for m, bad in (('Source branch does not exist', not resolve(p, 'refs/heads/' + src)),
                               ('Target branch does not exist', not resolve(p, 'refs/heads/' + tgt)),
                               ('Source and target branch must differ', src == tgt)) if bad]
    if errors:
        raise HttpError(422, {'message': errors})
    for mr in mrs[p['id']]:
        if mr['state'] == 'opened' and (mr['source_branch'], mr['target_branch']) == (src, tgt):
            raise HttpError(409, {'message': ['Another open merge request already exists for this source branch: !%d'
                                              % mr['iid']]})
    now = time.time()
    mr = {'id': next(mr_ids), 'iid': len(mrs[p['id']]) + 1, 'project_id': p['id'], 'title': title,
          'description': q.get('description') or '', 'state': 'opened', 'source_branch': src, 'target_branch': tgt,
          'sha': resolve(p, 'refs/heads/' + src), 'merge_commit_sha': None, '_created_at': now, '_updated_at': now}
    mrs[p['id']].append(mr)
    h.reply(201, mr_json(h, p, mr))


def list_mrs(h, ref):
    p = project(h, ref)
    q = {k: v[0] for k, v in h.query.items()}
    found = [mr for mr in mrs[p['id']] if q.get('state', 'all') in ('all', mr['state'])
             and q.get('source_branch', mr['source_branch']) == mr['source_branch']
             and q.get('target_branch', mr['target_branch']) == mr['target_branch']]
    key = '_updated_at' if q.get('order_by') == 'updated_at' else '_created_at'
    found.sort(key=lambda mr: (mr[key], mr['id']), reverse=q.get('sort', 'desc') != 'asc')
    per, page = max(1, min(100, int(q.get('per_page') or 20))), max(1, int(q.get('page') or 1))
    pages = max(1, math.ceil(len(found) / per))
    h.reply(200, [mr_json(h, p, mr) for mr in found[(page - 1) * per:page * per]],
            {'X-Total': str(len(found)), 'X-Total-Pages': str(pages), 'X-Per-Page': str(per), 'X-Page': str(page),
             'X-Next-Page': str(page + 1) if page < pages else '', 'X-Prev-Page': str(page - 1) if page > 1 else ''})


def find_mr(h, ref, iid):
    p = project(h, ref)
    for mr in mrs[p['id']]:
        if str(mr['iid']) == iid:
            return p, mr
    raise HttpError(404, {'message': '404 Not found'})


def merge(p, mr, u):
    if mr['state'] != 'opened':
        raise HttpError(405, {'message': '405 Method Not Allowed'})
    target, source = resolve(p, 'refs/heads/' + mr['target_branch']), resolve(p, 'refs/heads/' + mr['source_branch'])
    code, tree = merge_tree(p, target, source)
    if code:
        raise HttpError(406, {'message': 'Branch cannot be merged'})
    env = dict(os.environ, GIT_AUTHOR_NAME=u['name'], GIT_AUTHOR_EMAIL=u['email'],
               GIT_COMMITTER_NAME=u['name'], GIT_COMMITTER_EMAIL=u['email'])
    msg = "Merge branch '%s' into '%s'\n\n%s\n\nSee merge request %s!%d\n" % (
        mr['source_branch'], mr['target_branch'], mr['title'], p['path'], mr['iid'])
    sha = git(p['dir'], 'commit-tree', tree, '-p', target, '-p', source, '-m', msg, env=env).decode().strip()
    git(p['dir'], 'update-ref', 'refs/heads/' + mr['target_branch'], sha, target)
    mr.update(state='merged', merge_commit_sha=sha, sha=source)


def update_mr(h, ref, iid):
    p, mr = find_mr(h, ref, iid)
    event = h.params().get('state_event')
    if event == 'merge':
        merge(p, mr, user(h))
    elif event == 'close' and mr['state'] == 'opened':
        mr['state'] = 'closed'
    mr['_updated_at'] = time.time()
    h.reply(200, mr_json(h, p, mr))


def smart_http(h, path, rest):
    """Git's smart HTTP protocol, run by `git http-backend` as a CGI program."""
    scan()
    if path not in known:
        return h.send(404, 'Repository not found', 'text/plain')
    auth = h.headers.get('Authorization', '')
    try:
        secret = base64.b64decode(auth[6:]).decode().partition(':')[2] if auth.startswith('Basic ') else ''
    except ValueError:
        secret = ''
    u = users.get(secret)
    if not u:
        return h.send(401, 'HTTP Basic: Access denied', 'text/plain', {'WWW-Authenticate': 'Basic realm="GitLab"'})
    env = dict(os.environ, GIT_PROJECT_ROOT=ROOT, GIT_HTTP_EXPORT_ALL='1', PATH_INFO='/%s.git/%s' % (path, rest),
               REQUEST_METHOD=h.command, QUERY_STRING=urlsplit(h.path).query, REMOTE_USER=u['username'],
               REMOTE_ADDR='127.0.0.1', CONTENT_TYPE=h.headers.get('Content-Type', ''), CONTENT_LENGTH=str(len(h.raw)),
               GIT_PROTOCOL=h.headers.get('Git-Protocol', ''), HTTP_CONTENT_ENCODING=h.headers.get('Content-Encoding', ''))
    out = subprocess.run(['git', 'http-backend'], input=h.raw, env=env, capture_output=True).stdout
    seps = [(out.find(sep), sep) for sep in (b'\r\n\r\n', b'\n\n') if out.find(sep) >= 0]
    cut, sep = min(seps) if seps else (len(out), b'')
    headers = dict(line.split(': ', 1) for line in out[:cut].decode().splitlines() if ': ' in line)
    body = out[cut + len(sep):]
    headers.pop('Content-Length', None)
    status = int(headers.pop('Status', '200').split()[0])
    h.send(status, body, headers.pop('Content-Type', 'text/plain'), headers)


class GitLab(Handler):
    P = r'/api/v4/projects/([^/]+)'
    routes = [('GET', r'/api/v4/user', lambda h: h.reply(200, user(h))),
              ('GET', P, lambda h, ref: h.reply(200, project_json(h, project(h, ref)))),
              ('POST', P + '/merge_requests', create_mr), ('GET', P + '/merge_requests', list_mrs),
              ('PUT', P + r'/merge_requests/(\d+)', update_mr), ('GET', P + '/repository/compare', compare),
              ('*', r'/(.+?)(?:\.git)?/(info/refs|git-upload-pack|git-receive-pack|HEAD|objects/.+)', smart_http)]


if __name__ == '__main__':
    serve(GitLab, opts.port)
